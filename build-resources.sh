#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support libraries' AARs onto the class paths,
# then Debian's aapt makes R (the app's and the libraries') and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res) packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    if [[ $name == androidx.test.* ]]; then   # Robolectric's: a jar on the tests' class path (see the pom)
        mkdir -p "$t/test-libs" && cp "$dir/classes.jar" "$t/test-libs/${name%%-[0-9]*}.jar"
    else
        (cd "$t/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=creative.pic.fillartphotoeditor
PROPERTIES
