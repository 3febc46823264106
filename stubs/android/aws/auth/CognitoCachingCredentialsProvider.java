// Stand-in for the AWS SDK's Cognito credentials provider, which would get AWS credentials for an
// identity pool. AWS cannot be had here, and the EventRecorder stand-in posts without credentials,
// so this holds nothing.
package aws.auth;

import android.content.Context;

import aws.regions.Regions;

public final class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
