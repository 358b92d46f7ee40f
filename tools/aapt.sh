#!/usr/bin/env bash
# Unpacks each support-library AAR, puts its classes on the class path and makes R and the
# resource apk with Debian's aapt. Called by Maven: aapt.sh AARS GEN CLASSES TARGET FRAMEWORK_RES
set -euo pipefail
aars=$1 gen=$2 classes=$3 target=$4 framework=$5
mkdir -p "$gen" "$classes"
res=()
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.preference:android.support.compat \
  -0 mp3 -0 ogg -0 wav \
  -I "$framework" -F "$target/resources.ap_"
