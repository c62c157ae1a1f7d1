package com.calrofen.lovehunter.network.retrofit.model.responses;

/**
 * Reply to a photo upload; its content is not read.
 */
public class UploadResponse {
}
