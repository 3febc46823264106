// Stand-in for the AWS SDK's list of regions. AWS cannot be had here; the region is carried along
// and not used by the EventRecorder stand-in.
package aws.regions;

public enum Regions {
    US_EAST_1
}
