#ifdef VERSION
#define HAVE_VERSION 1
int have_version = HAVE_VERSION;
#endif
