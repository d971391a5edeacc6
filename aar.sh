# Run by Maven: unpacks the AARs it copied, then links every resource with aapt into an apk and R sources.
set -e
t=target c=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes/com/android/tools
s=() p=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  p+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] && s+=(-S $d/res)
  sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || :
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $c/res "${s[@]}" -A $c/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/gen \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${p[*]}")
cp -r $c/java/. $t/gen
echo android_resource_apk=$PWD/$t/app.apk > $t/classes/com/android/tools/test_config.properties
