/*
 * Subclasses the Firebase messaging service without adding any behavior.
 */
package com.raltaria.animator.videocreator.service;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CFirebaseMessagingService extends FirebaseMessagingService {
}
