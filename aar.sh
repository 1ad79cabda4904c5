#!/bin/sh
# Unpacks the support library AARs, puts their classes on the class path and links the resources into R.
set -e
t=target
for f in $t/aar-files/*.aar; do
  n=$(basename $f .aar); mkdir -p $t/aar/$n; unzip -qo $f -d $t/aar/$n
  [ -f $t/aar/$n/classes.jar ] && unzip -qo $t/aar/$n/classes.jar -d $t/classes
done
rm -rf $t/classes/META-INF
S=""; P=""
for d in $t/aar/*; do [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S="$S -S $d/res" && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $S --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
for f in $t/test-aar-files/*.aar; do [ -f $f ] || continue; unzip -qo $f classes.jar -d $t/tmp-aar && unzip -qo $t/tmp-aar/classes.jar -d $t/test-classes; rm -rf $t/tmp-aar; done
