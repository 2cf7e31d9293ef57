#!/bin/sh
# Run by Maven after maven-dependency-plugin has copied the AARs into target/aars. Maven puts no
# AAR on a class path, so each one's classes.jar is unpacked into target/classes (the test-only
# ones into target/test-classes). Debian's aapt packages the manifest with the AARs' res/ into
# target/resources.ap_ and writes the R classes of the app and of each AAR's package, and
# Robolectric finds the manifest and that apk through com/android/tools/test_config.properties.
set -e
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
unpack() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
res="" packages=""
# appcompat's res first: where two AARs hold a resource, the first -S wins.
for a in "$t"/aars/main/*appcompat*.aar "$t"/aars/main/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    [ -d "$d" ] && continue
    unpack "$a" "$d"
    unpack "$d/classes.jar" "$t/classes"
    [ -d "$d/res" ] && res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
for a in "$t"/aars/test/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unpack "$a" "$d"
    unpack "$d/classes.jar" "$t/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${packages#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=dravavio.clock
END
