#!/bin/sh
# What the Android Gradle plugin would do for this build: unpacks the AARs that the pom copied to
# target/aar (classes into target/classes, resources beside them), links the app's and the
# libraries' resources with Debian's aapt into R classes and a resource APK, and tells Robolectric
# where they are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes/com/android/tools"
res="-S src/main/res"
extra=""
for aar in "$t"/aar/*.aar; do
  d="$t/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d "$t/classes"
  [ -d "$d/res" ] || continue
  # API 29's aapt knows no attributes of API 30 and above, nor these two forms.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$d/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  res="$res -S $d/res"
  extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$framework" \
  --extra-packages "${extra#:}" -J "$t/generated-sources/r" -F "$t/resources.apk"
# react-native-screens reads this constant of its library build.
mkdir -p "$t/generated-sources/r/com/swmansion/rnscreens"
cat > "$t/generated-sources/r/com/swmansion/rnscreens/BuildConfig.java" <<JAVA
package com.swmansion.rnscreens;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.swmansion.rnscreens";
}
JAVA
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.midelor
PROPERTIES
