#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that the dependency plugin copied (their classes
# onto the class path, their res for aapt), links the app's resources with Debian's aapt into
# target/resources.apk for Robolectric, writes the libraries' R classes into target/gen and checks
# that src/main/java/com/lorneto/qingcos/R.java, the app's own R, matches what aapt assigned.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" "$T/lstar"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes" "$T/lstar/res/values"

res=()
pkgs=()
unpack() { # folder of AARs, where their classes go, whether their res and R are linked
    for a in "$1"/*.aar; do
        [ -f "$a" ] || continue
        d="$T/aar/$(basename "$a" .aar)"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
        done
        [ "$3" = yes ] || continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            # aapt 1 takes no <id name="x"/> shorthand
            { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'
            res+=(-S "$d/res")
        fi
    done
}
unpack "$T/aars" "$T/classes" yes
unpack "$T/test-aars" "$T/test-classes" no

# androidx.core declares android:lStar (API 31), which Debian's framework-res lacks: a tiny
# "android" package declares it at its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest package="android" />
EOF
cat > "$T/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar/lstar.apk" 2> >(grep -v "ResourceType W" >&2)

# The framework-res warns once for each look-up of lStar past its own attributes.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$FW" -I "$T/lstar/lstar.apk" -F "$T/resources.apk" -J "$T/gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --output-text-symbols "$T" 2> >(grep -v 'ResourceType W' >&2)

# R.java keeps its numbers: each of its entries must be what aapt assigned.
awk '/static final class/ { t = $5 } /public static int/ { sub(";", "", $6); print t, $4, $6 }' \
    src/main/java/com/lorneto/qingcos/R.java | while read -r type name value; do
    linked=$(awk -v t="$type" -v n="$name" '$2 == t && $3 == n { print $4 }' "$T/R.txt")
    if [ -z "$linked" ] || [ $((linked)) -ne "$value" ]; then
        echo "R.java: $type/$name is $value, aapt gave ${linked:-nothing}" >&2
        exit 1
    fi
done
rm "$T/gen/com/lorneto/qingcos/R.java"
