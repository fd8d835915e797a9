/*
 * Plain stand-in for Umeng's update service (com.umeng.update), which no registry here serves.
 * It is not the real library: the stand-in never finds an update, so no response is ever made.
 */
package com.umeng.update;

public class UpdateResponse {
}
