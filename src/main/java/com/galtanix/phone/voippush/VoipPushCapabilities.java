/*
 * Immutable result of the capability check, converted field by field into the JS map by
 * capabilitiesToMap; resolve sets isSupportVoipPush to 1 for native support and 0 otherwise.
 */
package com.galtanix.phone.voippush;

/**
 * <ul>
 *   <li>isSupportVoipPush：1 表示原生可接 VoIP 来电（OPPO/Vivo）</li>
 *   <li>voipPushVendor：oppo / vivo / none</li>
 *   <li>vivoTransmissionOnly：Vivo 仅支持透传，非「系统电话接打」</li>
 * </ul>
 */
public final class VoipPushCapabilities {
  public final int isSupportVoipPush;
  public final VoipPushVendor voipPushVendor;
  public final boolean vivoTransmissionOnly;

  public VoipPushCapabilities(
      int isSupportVoipPush,
      VoipPushVendor voipPushVendor,
      boolean vivoTransmissionOnly) {
    this.isSupportVoipPush = isSupportVoipPush;
    // A null vendor is stored as NONE, so readers can use voipPushVendor.wire without a null
    // check.
    this.voipPushVendor = voipPushVendor == null ? VoipPushVendor.NONE : voipPushVendor;
    this.vivoTransmissionOnly = vivoTransmissionOnly;
  }
}
