#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR that copy-dependencies left in aars/,
# puts its classes.jar on the class path (target/classes, or test-classes for Robolectric's own
# test AARs), then packages the app's resources with every AAR's into app.ap_ with Debian's aapt.
# The library R classes go to gen/; the app's committed R.java is the one compiled.
set -eu
basedir=$1 framework_res=$2
rm -rf aar gen && mkdir -p aar gen classes test-classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  case $f in */monitor-*|*/espresso-idling-resource-*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither android:lStar (core >= 1.6) nor aapt2's <id name="x"/>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M "$basedir/src/main/AndroidManifest.xml" -I "$framework_res" \
  -S "$basedir/src/main/res" "${res[@]}" -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.ap_
rm gen/com/ralrilix/tv/R.java
