#!/bin/bash
# Builds the app and runs its tests with Maven (arguments go to Maven): first takes the classes out of the
# AARs that it compiles and tests against, and makes the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar
for a in com.facebook.react:react-android:0.72.6:aar:release com.facebook.soloader:soloader:0.10.5:aar \
  com.facebook.fresco:fbcore:2.5.0:aar androidx.tracing:tracing:1.1.0:aar androidx.test:monitor:1.8.0:aar; do
  n=$(cut -d: -f2 <<< "$a")
  if [ ! -f target/aar/$n.jar ]; then
    (cd target/aar && mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$a -Dmdep.stripVersion=true -Dmdep.stripClassifier=true -DoutputDirectory=.)
    unzip -p target/aar/$n.aar classes.jar > target/aar/$n.jar
  fi
done
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk
mvn -B -ntp test "$@"
