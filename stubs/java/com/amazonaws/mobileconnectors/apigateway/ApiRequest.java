// Stand-in for the AWS API Gateway client's ApiRequest: a type only; the generic execute() is not supported.
package com.amazonaws.mobileconnectors.apigateway;

public class ApiRequest {
}
