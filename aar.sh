#!/bin/bash
# Puts the classes of the AAR dependencies on the class path and links their resources with the app's.
set -euo pipefail
cd "$(dirname "$0")"
T=target
for a in $T/aar/*.aar $T/aar-test/*.aar; do d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d" classes.jar "libs/*" "res/*" AndroidManifest.xml 2>/dev/null || true; done
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
for j in $T/aar-test/*/classes.jar $T/aar-test/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes; done
S=(-S src/main/res); P=()
for d in $T/aar/*/ $T/aar-test/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ] || continue
  S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
done
mkdir -p $T/generated-sources/r
# aapt (v1) knows ids only in the <item type="id"> form.
sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' $T/aar*/*/res/values/values.xml
# Framework attributes newer than aapt's framework-res are left out of the libraries' styleables.
sed -i '/<attr name="android:lStar"\/>/d' $T/aar*/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}")" --non-constant-id
# The app's own R.java (src/main/java) keeps its fixed ids, pinned in res/values/public.xml.
rm -f $T/generated-sources/r/com/ellanex/app/R.java
# Android's build generates BuildConfig; this build does the same.
printf 'package com.ellanex.app;\npublic final class BuildConfig {\n  public static final boolean DEBUG = false;\n  public static final String APPLICATION_ID = "com.ellanex.app";\n}\n' > $T/generated-sources/r/com/ellanex/app/BuildConfig.java
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ellanex.app\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
