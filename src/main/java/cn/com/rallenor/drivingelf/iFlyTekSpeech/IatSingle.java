/*
 * Declares a public class in this package that has no members.
 */
package cn.com.rallenor.drivingelf.iFlyTekSpeech;

public class IatSingle {
}
