#define GREETING "hello"
const char *greeting = GREETING;
int version = VERSION;
