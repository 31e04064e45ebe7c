#!/bin/sh
# What Maven can't do for an Android build: fetch Capacitor's Android core from npm, put the AARs'
# classes on the class path, and link all resources with Debian's aapt into target/resources.ap_
# (read by Robolectric) and the library R classes.
set -e
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res="-S src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
for aar in target/aars/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ -n "$(ls "$d/res" 2>/dev/null)" ] || continue
  # Android 10's aapt: no <id/> shorthand, and no android:lStar (API 31) in its framework-res.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# Robolectric reads src/main/AndroidManifest.xml itself; aapt gets a copy without API 34's
# foregroundServiceType flag, which Android 10's framework-res lacks.
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml $res -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$pkgs"
# The app keeps its own R.java; src/main/res/values/public.xml pins its ids.
rm target/generated-sources/r/com/syrador/app/R.java
