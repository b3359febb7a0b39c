#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, the test
# ones into target/test-classes) and runs Debian's aapt once: R in app.widget and app.places (and
# each AAR's package), and target/resources.ap_ with the app's and the AARs' res and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars/x $t/assets
mkdir -p $t/aars/x $t/classes $t/test-classes $t/assets $t/generated-sources/r
res=(-S src/main/res)
pkgs=app.places
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  d=$t/aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  if [[ $out == $t/classes && -d $d/res ]]; then
    res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
done
cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I "$1" -J $t/generated-sources/r --custom-package app.widget --extra-packages "$pkgs" \
  -F $t/resources.ap_
