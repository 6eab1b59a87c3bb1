#!/bin/bash
# Run by pom.xml at generate-sources. Unpacks target/aars/*.aar, puts their classes into target/classes, makes their
# res digestible for Debian's aapt v1 (API 29 framework), links app + library res into target/resources.ap_ and R classes.
set -euo pipefail
T=target; rm -rf $T/aar $T/r $T/assets; mkdir -p $T/aar $T/r $T/assets $T/test-classes/com/android/tools
for f in $T/aars/*.aar; do d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ ! -d "$d/assets" ] || cp -r "$d/assets/." $T/assets/; done
[ ! -d src/main/assets ] || cp -r src/main/assets/. $T/assets/
R=$(ls -d $T/aar/*/res)
find $R -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +  # need API 31+
grep -ho '<macro name="[^"]*">[^<]*</macro>' $(find $R -path '*/values*/*.xml') | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#' >$T/macros.sed || true
find $R -path '*/values*/*.xml' -exec sed -i -E -f $T/macros.sed -e '/<macro name=/d; s/<id name=("[^"]*")\/>/<item type="id" name=\1\/>/g
  s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g
  s/<attr name="android:lStar"/<attr name="android_lStar" format="float"/g
  s/<dimen name=("[^"]*")>([0-9.]+%)<\/dimen>/<item name=\1 type="dimen">\2<\/item>/g' {} +
find $R -name '*.xml' ! -path '*/values*' -exec sed -i -E -f $T/macros.sed -e 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $(printf -- '-S %s ' $R) -A $T/assets -J $T/r -F $T/resources.ap_ \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)"
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.example.videoplayer\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/assets" >$T/test-classes/com/android/tools/test_config.properties
