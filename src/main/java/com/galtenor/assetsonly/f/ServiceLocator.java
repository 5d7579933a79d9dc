/*
 * Looks a service up by its string name.
 */
package com.galtenor.assetsonly.f;

/**
 * The SDK's services by name.
 */
public interface ServiceLocator {
    Object getService(String name);
}
