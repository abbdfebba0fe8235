// Stand-in for the AWS API Gateway client's @Parameter annotation.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    String location();
}
