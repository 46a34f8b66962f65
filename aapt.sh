#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes, then links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ and writes their R classes, and packs the
# update APK that the tests serve.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=com.getcapacitor.android
mkdir -p target/classes target/aar target/generated-sources/r
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt reads no <id name="x"/>; the same id as an item it does read.
  grep -rlZ '<id ' "$dir/res" | xargs -0r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g'
  res+=(-S "$dir/res")
  packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I target/android-all-14.jar \
  -S src/main/res -S $cap/res "${res[@]}" --extra-packages "$packages" -A $cap/assets \
  -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/releases
aapt package -f -M src/test/update/AndroidManifest.xml -I target/android-all-14.jar -F target/releases/update.apk
