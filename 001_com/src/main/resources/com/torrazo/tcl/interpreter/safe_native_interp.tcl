# Run in every native interpreter by IsolatedTCLInterpreter.setupInterpreter, which replaces the
# bypass_jacl placeholder with true or false. exec starts its process from the Java side, in the
# current directory.
namespace eval ::qsys {
    variable bypass_jacl ${{bypass_jacl}}
}

proc exec {args} {
    return [::qsys::java_side_exec [pwd] $args]
}
