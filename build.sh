#!/bin/sh
# Maven fetches the AARs, aapt makes their resources, Maven tests.
set -e
mvn -B clean dependency:copy-dependencies -DincludeTypes=aar
cd target
mkdir -p aar gen v/values
for a in dependency/*.aar; do
    d=aar/${a#*/}
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
    [ -s $d/R.txt ] && p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    [ -d $d/res ] && r="$r -S $d/res"
done
# aapt 1 reads no <id>, lStar or -v31 colours.
rm -rf aar/*/res/*-v3[1-9]*
sed -i 's/<id /<item type="id" /;/android:lStar/d' aar/*/res/values*/*.xml
# Ids stay those of R.java.
awk 'BEGIN{print "<resources>"}/class [a-z]/{t=$6}/int /{print "<public type=\""t"\" name=\""$5"\" id=\""$7"\"/>"}
END{print "</resources>"}' FS='[ ;]+' ../src/main/java/org/lordaza/btleproximity/R.java >v/values/public.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S v -S ../src/main/res $r \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${p#:} -J gen -F r.apk
javac -d classes $(find gen -name R.java ! -path '*lordaza*')
cd ..
mvn -B test
