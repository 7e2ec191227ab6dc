/* Stand-in for the native engine library "zangicore" (not available here).
 * It is an empty shared library, so that ReLinker's load of it succeeds; the engine's
 * Java surface (com.zalrebex.zangi.core.wrapper) is the stand-in in stubs/. */
