#!/usr/bin/env bash
# Build step that Maven runs (pom.xml, exec-maven-plugin): unpacks the AndroidX AARs that
# copy-dependencies left in target/aar, puts their classes where kotlinc, javac and the tests
# find them, and links the app's resources with theirs through Debian's aapt into R.java and a
# resource APK, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1 r=$2
cd "$(dirname "$0")"
res=() packages=()
for aar in "$target"/aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    # main AARs go to the main classes, test ones to the test classes
    classes="$target/classes"; [[ $aar == "$target/aar/test/"* ]] && classes="$target/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf "$r" && mkdir -p "$r" "$target/assets" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.zaldabex.black.cuttercalc
EOF
