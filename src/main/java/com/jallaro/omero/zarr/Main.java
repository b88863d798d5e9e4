/*
 * Builds an anonymous, path-style S3 client for us-east-1, probes one object with a HEAD request,
 * downloads it whole and prints the status code, or a missing notice, and the byte count to
 * standard error.
 */
package com.jallaro.omero.zarr;

import java.time.Duration;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

public class Main
{
    public static void main(String[] args) throws Exception
    {
        Main main = new Main();
        // Each call makes a fresh builder and so its own client, which the final print lists side
        // by side.
        S3Client client1 = main.doIt();
        S3Client client2 = main.doIt();
        System.err.println(client1 + " --- " + client2);
        client1.close();
        client2.close();
    }

    public S3Client doIt() throws Exception {
      // The five-minute socket timeout limits how long a read may wait for data on the connection.
      S3ClientBuilder clientBuilder = S3Client.builder()
            .httpClientBuilder(UrlConnectionHttpClient.builder()
                    .socketTimeout(Duration.ofMinutes(5)));

      clientBuilder.region(Region.US_EAST_1);

      // Path-style access puts the bucket name in the URL path instead of the host name.
      S3Configuration s3Configuration =
              S3Configuration.builder().pathStyleAccessEnabled(true).build();
      clientBuilder.serviceConfiguration(s3Configuration);
      // Anonymous credentials send unsigned requests, so only publicly readable objects can be
      // fetched.
      clientBuilder.credentialsProvider(AnonymousCredentialsProvider.create());
      S3Client client = clientBuilder.build();
      HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
        .bucket("example-bucket").key("datasets.csv").build();
      try {
        HeadObjectResponse response = client.headObject(headObjectRequest);
        int code = response.sdkHttpResponse().statusCode();
        System.err.println(code);
      }
      catch (NoSuchKeyException nske) {
        System.err.println("Missing!");
        return client;
      }
      GetObjectRequest getObjectRequest = GetObjectRequest.builder()
        .bucket("example-bucket").key("datasets.csv").build();
      // The whole object body is read into memory at once.
      byte[] buf = client.getObjectAsBytes(getObjectRequest).asByteArray();
      System.err.println(buf.length);
      return client;
    }
}
