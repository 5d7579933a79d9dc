/*
 * An empty final class that declares no fields, methods or constructors.
 */
package com.evrivel.ue4;

public final class EmptyStubZ {
}
