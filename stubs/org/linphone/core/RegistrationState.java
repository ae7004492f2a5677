// Stand-in for the linphone SDK's RegistrationState enum: account registration states.
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed }
