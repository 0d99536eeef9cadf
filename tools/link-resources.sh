#!/usr/bin/env bash
# What Android's Gradle plugin does, for Maven (pom.xml runs it before compiling): puts the classes of every
# AAR on the class paths, links the libraries' and the app's resources and assets with aapt2 into one
# resource APK, writes the libraries' R classes, and tells Robolectric where that APK is.
set -euo pipefail
T=target
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/unpacked $T/res $T/assets $T/generated-sources/aapt
mkdir -p $T/aar/unpacked $T/res $T/assets/fonts $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools

packages=com.getcapacitor.android
overlays=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/unpacked/$name
    unzip -q "$aar" -d "$dir"
    case $aar in */test/*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d $classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
        overlays+=(-R $T/res/$name.zip)
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt2 compile --dir $CAPACITOR/res -o $T/res/capacitor.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip

cp -r $CAPACITOR/assets/. src/main/assets/. $T/assets/
cp node_modules/vazirmatn/fonts/ttf/Vazirmatn-Regular.ttf $T/assets/fonts/IRANYekanWebRegular.ttf

# The app's R and coordinatorlayout's R are the project's own files: the linked table keeps their numbers.
for r in src/main/java/com/melrefen/app/R.java src/main/java/androidx/coordinatorlayout/R.java; do
    awk '/static final class/ { type = $5 }
         type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
             name = $4; if (type == "style") gsub("_", ".", name)
             printf "com.melrefen.app:%s/%s = 0x%08x\n", type, name, $6 }' $r
done > $T/stable-ids.txt

aapt2 link -o $T/resources.apk -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --stable-ids $T/stable-ids.txt -A $T/assets --java $T/generated-sources/aapt --extra-packages $packages \
    "${overlays[@]}" -R $T/res/capacitor.zip -R $T/res/app.zip
rm $T/generated-sources/aapt/com/melrefen/app/R.java $T/generated-sources/aapt/androidx/coordinatorlayout/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.melrefen.app
PROPERTIES
