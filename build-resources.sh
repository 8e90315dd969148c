#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put every AAR in target/aar.
# Puts the AARs' classes on the class path (in target/classes), links the app's res with theirs
# through Debian's aapt into target/resources.apk, generates R for the library packages whose
# classes use their own R, and points Robolectric at the manifest and the apk.
# The committed R classes of the app and of androidx.fragment are compiled as they are.
set -eu
cd "$(dirname "$0")"
out=target
res=(-S src/main/res)
packages=()
mkdir -p $out/classes/com/android/tools $out/generated-sources/r
for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ]; then
        # aapt1 does not read aapt2's <id name=".."/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ "$package" != androidx.fragment ] && unzip -p "$dir/classes.jar" | grep -qa "${package//.//}/R\\$"; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $out/generated-sources/r -F $out/resources.apk
rm $out/generated-sources/r/com/brisatro/muzonsouth/chatbox/R.java
cat > $out/classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
PROPERTIES
