package com.talrolia.guests.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Builds the S3 client that the app uploads with. By default it is the SDK's own client, sending to AWS. The
 * system property guests.aws.url names another server that answers the SDK's S3 and Cognito identity calls
 * (runs and tests set it to the back end's stand-in on this machine): then the client, and the Cognito
 * credentials of the same identity pool that it signs with, send there.
 */
public class AwsClients {

    /** What new AmazonS3Client(credentials, config) gives, or that client sent to guests.aws.url. */
    public static AmazonS3 s3(AWSCredentialsProvider credentials, ClientConfiguration config) {
        String url = System.getProperty("guests.aws.url");
        // Without the property, this is the plain SDK client.
        if (url == null) {
            return new AmazonS3Client(credentials, config);
        }
        // This identity client signs nothing itself; it only obtains the pool's credentials from
        // url.
        AmazonCognitoIdentityClient cognito = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), config);
        // The region the app's identity pools are in; the endpoint below replaces its address.
        cognito.setRegion(Region.getRegion(Regions.US_EAST_1));
        cognito.setEndpoint(url);
        // Only a CognitoCredentialsProvider is accepted here. Any other provider throws
        // ClassCastException.
        String identityPool = ((CognitoCredentialsProvider) credentials).getIdentityPoolId();
        // A new provider for the same pool, so its credentials also come from url.
        AmazonS3Client s3 = new AmazonS3Client(new CognitoCredentialsProvider(null, identityPool, null, null, cognito, null), config);
        s3.setEndpoint(url);
        // Path-style addressing puts the bucket in the path, so one host serves every bucket.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return s3;
    }

    /** What new AmazonS3Client(credentials) gives, or that client sent to guests.aws.url. */
    public static AmazonS3 s3(AWSCredentialsProvider credentials) {
        return s3(credentials, new ClientConfiguration());
    }
}
