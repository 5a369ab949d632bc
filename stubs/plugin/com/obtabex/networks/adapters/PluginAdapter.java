/*
 * STAND-IN for an ad network adapter plug-in (ad services are not rebuilt here). The build packs it into
 * PluginAdapter.jar in the stand-in service's folder, off the test class path, so that only PluginLoader can
 * bring it in. It answers as ObtabexAdapter, the stand-in it extends.
 */
package com.obtabex.networks.adapters;

public class PluginAdapter extends ObtabexAdapter {
}
