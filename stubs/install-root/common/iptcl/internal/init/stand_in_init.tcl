# Stand-in for the host tool's IP Tcl init scripts (see the README.md at the install root): a
# native interpreter that loads the Tcl extensions sources every .tcl file in this folder. This
# one keeps the list of init scripts sourced so far.
lappend ::iptcl_init_scripts [file tail [info script]]
