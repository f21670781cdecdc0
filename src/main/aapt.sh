#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and
# makes R (for the app and every library) and the resource APK with Debian's aapt.
set -e
T=$PWD/target
cd "$T/aar"
S=; P=
for f in *.aar; do
  d=${f%.aar}
  [ -d "$d" ] || (mkdir "$d" && cd "$d" && jar xf "../$f")
  case $d in monitor*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  mkdir -p "$out" && (cd "$out" && jar xf "$T/aar/$d/classes.jar")
  [ -d "$d/res" ] && S="$S -S $T/aar/$d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
cd "$T/.."
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${P#:}"
