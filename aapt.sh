# Unpacks the AARs that Maven copied into target/classes; Debian's aapt makes R and the resource apk.
set -e
cd target
res= pk=com.garrivex.walkingman
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] && res="$res -S $d/res"
  pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
rm -rf gen && mkdir -p gen classes
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages $pk
javac -nowarn -d classes $(find gen -name '*.java')
