#!/usr/bin/env bash
# What Maven can't do for an Android app, run by pom.xml before compiling:
# fetches the libraries of dependencies.txt (group:artifact:version:type:scope, none transitive),
# unpacks their classes into target/classes (test ones into target/test-classes),
# and makes R and Robolectric's resource file target/resources.ap_ with Debian's aapt.
# Also makes the server stand-in's certificate, which the tests' JVM trusts from its start.
# Argument: the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/deps $t/classes $t/test-classes
if [ ! -f $t/deps/unpacked ] || [ dependencies.txt -nt $t/deps/unpacked ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
    while IFS=: read -r group artifact version type scope; do
      echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>$type</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < dependencies.txt
    echo '</dependencies></project>'
  } > $t/deps/pom.xml
  rm -rf $t/deps/lib $t/deps/aar
  mvn -B -q -f $t/deps/pom.xml -Dmaven.repo.local="$1" -Dmdep.useSubDirectoryPerScope=true \
    -DoutputDirectory=lib org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies
  for scope in compile test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for file in $t/deps/lib/$scope/*; do
      jars=$file
      if [[ $file == *.aar ]]; then
        aar=$t/deps/aar/$scope/$(basename "$file" .aar)
        mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
        jars=$(ls "$aar"/classes.jar "$aar"/libs/*.jar 2>/dev/null || true)
      fi
      for jar in $jars; do unzip -qqo "$jar" -x 'module-info.class' 'META-INF/versions/*' -d $out; done
    done
  done
  # aapt v1 reads neither aapt2's <id name="x"/> nor the attribute android:lStar of API 31.
  find $t/deps/aar/compile -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
  touch $t/deps/unpacked
fi
if [ ! -f $t/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $t/deps/unpacked -newer $t/resources.ap_)" ]; then
  res=() packages=()
  for aar in $t/deps/aar/compile/*; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
  done
  rm -rf $t/r
  mkdir -p $t/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
  javac -nowarn -d $t/classes $(find $t/r -name R.java)
fi
[ -f $t/localhost.p12 ] || java stubs/AuthServer.java --certificate
