#!/usr/bin/env bash
# Run by Maven before compiling; see README.md.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
rm -rf target/src target/assets
mkdir -p target/aar target/classes target/assets target/src target/test-classes/com/android/tools
[ -f target/aar/done ] || {
  xargs -P4 -I{} mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.11.0:copy -Dartifact={} -DoutputDirectory=target/aar < android-deps.txt
  touch target/aar/done
}
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for f in target/aar/*.jar; do unzip -oq $f -d target/classes; done
for f in target/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -q $f -d $d
  [ -f $d/classes.jar ] && unzip -oq $d/classes.jar -d target/classes
  [ -d $d/res ] && res+=(-S $d/res) && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' target/aar/*/res/values/*.xml
cp -r src/main/assets/. $cap/assets/. target/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk -m -J target/src --extra-packages $pkgs
# The committed R.java replaces the one aapt writes for the app.
cp -r $cap/java/. src/main/java/. target/src
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/res.apk" "$PWD/target/assets" \
  > target/test-classes/com/android/tools/test_config.properties
