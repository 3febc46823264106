#!/bin/sh
# Unpacks the Android libraries' classes and links all resources into one table.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
RES=""; EXTRA=""
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && unzip -q -o ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../../$d/classes.jar)
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${EXTRA#:}
