#!/usr/bin/env bash
# Builds target/installer.jar from src/main/izpack/install.xml with the IzPack 4.3.5 compiler.
# Run after `mvn -B package`. On JDK 14 and later the compiler gets stubs/pack200 patched into
# java.base, since it still calls java.util.jar.Pack200.
set -euo pipefail
cd "$(dirname "$0")"
tools=target/izpack
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -Dmdep.stripVersion=true \
    -DoutputDirectory=target/installer-lib \
    -DincludeArtifactIds=groovy,groovy-ant,groovy-xml,ant,ant-launcher,commons-lang3,slf4j-api,slf4j-simple
for artifact in org.codehaus.izpack:izpack-standalone-compiler:4.3.5 org.glavo:pack200:0.3.0; do
    mvn -B -q dependency:copy -Dartifact=$artifact -Dmdep.stripVersion=true -DoutputDirectory=$tools
done
compiler=$tools/izpack-standalone-compiler.jar
rm -rf $tools/home && mkdir -p $tools/home $tools/pack200
(cd $tools/home && unzip -q ../izpack-standalone-compiler.jar)
javac -d $tools/pack200 --patch-module java.base=stubs/pack200 --add-reads java.base=ALL-UNNAMED \
    -cp $tools/pack200.jar stubs/pack200/java/util/jar/Pack200.java
java --patch-module java.base=$tools/pack200 --add-reads java.base=ALL-UNNAMED \
    -Xbootclasspath/a:$tools/pack200.jar -cp $compiler com.izforge.izpack.compiler.Compiler \
    src/main/izpack/install.xml -h $tools/home -b . -o target/installer.jar -k standard
