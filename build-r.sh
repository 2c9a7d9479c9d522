#!/usr/bin/env bash
# Unpacks the support-library AARs (classes.jar into the class output, res/ for aapt), then
# generates R.java (app and library packages) and the resource APK with Debian's aapt.
# Args: <AAR dir> <R source dir> <resource APK> <class output dir>
set -euo pipefail
aars="$1"; rdir="$2"; apk="$3"; classes="$4"
cd "$(dirname "$0")"
res=(-S src/main/res); pkgs=()
mkdir -p "$rdir" "$classes"
for f in "$aars"/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$rdir" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
