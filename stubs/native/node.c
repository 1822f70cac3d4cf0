/*
 * Stand-in for the embedded Node runtime library: empty, so that System.loadLibrary("node")
 * succeeds; libretv_bridge runs the machine's node instead.
 */
typedef int node_stand_in;
