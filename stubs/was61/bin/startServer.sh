#!/bin/sh
# Stand-in for WebSphere 6.1's bin/startServer.sh: starts a server of the default profile
# (startServer.sh server1). Runs the stand-in server class from $WAS_HOME/lib.
WAS_HOME=$(cd "$(dirname "$0")/.." && pwd)
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$WAS_HOME/lib/*" -Dwas.install.root="$WAS_HOME" com.ibm.ws.standin.Server start "$@"
