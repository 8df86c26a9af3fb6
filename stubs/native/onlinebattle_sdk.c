/* Stand-in for the native battle client library "onlinebattle_sdk": it only has to load.
   The client's work is done by stubs/com/taptap/sdk/onlinebattle/internal/TapOnlineBattleRemote.kt. */
int onlinebattle_sdk_stub_version(void) { return 1; }
