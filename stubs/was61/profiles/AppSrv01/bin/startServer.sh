#!/bin/sh
# Stand-in for a WebSphere 6.1 profile's bin/startServer.sh: starts a server of this profile
# (startServer.sh server1). Runs the stand-in server class from $WAS_HOME/lib.
PROFILE=$(cd "$(dirname "$0")/.." && pwd)
WAS_HOME=$(cd "$PROFILE/../.." && pwd)
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$WAS_HOME/lib/*" -Dwas.install.root="$WAS_HOME" -Duser.install.root="$PROFILE" com.ibm.ws.standin.Server start "$@"
