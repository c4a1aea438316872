#!/bin/sh
# Run by Maven (antrun, generate-sources): puts each AAR's classes on the class path (target/classes),
# makes R for the app and for the libraries whose classes use their own R, the resource APK that
# Robolectric loads and its test_config.properties, and compiles the version server stand-in (stubs/).
set -e
t=target
res=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -q -o $a -d $d
  unzip -q -o $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
done
rm -rf $t/gen && mkdir -p $t/gen $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
javac -d $t/test-classes stubs/*.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.calrodex.mobil\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
