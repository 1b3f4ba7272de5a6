#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar (main) and
# target/aar-test (test). Maven puts no AAR on a class path, so their classes are unpacked into
# target/classes (test-only ones into target/test-classes), and aapt compiles the app's resources
# and theirs into R classes and a resource package that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aars
mkdir -p $t/aars $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
unpack() { # $1 the AAR, $2 where its classes go; leaves d at its unpacked folder
    d=$t/aars/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in $t/aar/*.aar; do
    unpack "$aar" $t/classes
    if [ -d "$d/res" ]; then
        # aapt 10 takes no <id name="x"/> inside values files.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $t/aar-test/*.aar; do
    [ -f "$t/aar/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=zenmevia.life.audiotester
PROPS
