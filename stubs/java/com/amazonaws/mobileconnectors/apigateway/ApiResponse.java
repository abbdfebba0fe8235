// Stand-in for the AWS API Gateway client's ApiResponse: a type only; the generic execute() is not supported.
package com.amazonaws.mobileconnectors.apigateway;

public class ApiResponse {
}
