#!/usr/bin/env bash
# Joins the Android libraries (AARs) to the Maven build. Maven copied them to target/aar/main and
# target/aar/test; each is unpacked, its classes go to target/classes or target/test-classes, and
# its resources go with the app's through aapt into target/duni.ap_. The library R classes land
# in target/generated-sources/aapt; the app keeps its own R.java. Robolectric finds the manifest
# and the resources through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=()
paquetes=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    case $aar in
        */test/*) destino=$t/test-classes ;;
        *) destino=$t/classes ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$destino" && jar xf "$j"); fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 rejects the <id name="..."/> form.
        find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if grep -q . "$d/R.txt" 2>/dev/null; then
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${paquetes[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/aapt" --custom-package "${paquetes[0]}" --extra-packages "$extra" \
    -F "$t/duni.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPIEDADES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/duni.ap_
android_custom_package=com.renvitia.duni
PROPIEDADES
