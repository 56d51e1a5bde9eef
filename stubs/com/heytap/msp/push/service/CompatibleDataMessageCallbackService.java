/* Stand-in for the OPPO (HeyTap) push SDK's service for messages of its older protocol. */
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {}
