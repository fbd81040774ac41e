#!/bin/sh
# Starts the IDE (003) in its host, the Eclipse 4.31 workbench on Equinox, under the current DISPLAY:
# builds the project (root pom), the IDE bundle (mkbundle.py) and the platform bundles (pom.xml here,
# three plain jars re-wrapped by wrap.py), writes config.ini (mkconfig.sh) and runs Launch.java.
# WIZEPANEL_HOME defaults to the repo's home/. Extra arguments go to Equinox.
set -e
H=$(cd "$(dirname "$0")" && pwd); R=$(dirname "$H"); T=$H/target
export WIZEPANEL_HOME="${WIZEPANEL_HOME:-$R/home}"
(cd "$R" && mvn -B -q compile dependency:copy-dependencies -DoutputDirectory=target/lib \
  -DincludeScope=runtime -DexcludeGroupIds=org.eclipse.platform)
(cd "$H" && mvn -B -q dependency:copy-dependencies -DoutputDirectory=target/plugins)
rm -rf "$T/bundles" "$T/launcher" && mkdir -p "$T/bundles"
for j in "$T"/plugins/*.jar; do
  case $(basename "$j") in
    batik-*|xmlgraphics-commons-*|commons-logging-*|xml-apis-ext-*|animal-sniffer-*|osgi.annotation-*|commons-jxpath-*) ;;
    *) cp "$j" "$T/bundles/";;
  esac
done
python3 "$H/wrap.py" "$T/plugins" "$T/bundles"
python3 "$H/mkbundle.py" "$R" "$T/bundles/de.tordelia.wizepanel.ide_1.14.0.jar"
sh "$H/mkconfig.sh" "$T/bundles" "$T/run/configuration" de.tordelia.wizepanel.ide.application
OSGI=$(ls "$T"/bundles/org.eclipse.osgi-*.jar)
javac -d "$T/launcher" -cp "$OSGI" "$H/Launch.java"
exec java -Declipse.product=de.tordelia.wizepanel.ide.product -Dosgi.configuration.area="$T/run/configuration" -Dosgi.instance.area="$T/run/workspace" \
  -Dosgi.user.area="$T/run/user" -cp "$OSGI:$T/launcher" Launch -consoleLog "$@"
