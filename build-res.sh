#!/bin/bash
# Called by the Maven build: puts each AAR's classes on the class path and links its res/ with the
# project's, making R (for this package and the AAR packages) and the resource apk that Robolectric reads.
# Arguments: aar dir, classes dir, R source dir, framework-res.apk, resource apk.
set -e
aars=$1 classes=$2 rdir=$3 framework=$4 apk=$5
mkdir -p "$rdir" "$classes"
res='' pkgs=''
for a in "$aars"/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt reads ids only in their older form.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -I "$framework" -J "$rdir" -F "$apk"
