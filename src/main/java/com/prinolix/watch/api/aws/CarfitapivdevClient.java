/*
 * Declares the backend REST operations as Java methods so that ApiClientFactory can build a proxy
 * that turns each call into an HTTP request against the service endpoint. Each @Operation pairs a
 * path under that endpoint with an HTTP method. An argument marked @Parameter with location path
 * fills the matching braces in the path, an unannotated argument is sent as the request body, and
 * the response is unmarshalled into the return type. ButtonPressManager calls buttonPut, and
 * OnboardingManager calls vehicleVinPut and then vehicleVinGet, each after building the client
 * with Cognito credentials and a region.
 */
package com.prinolix.watch.api.aws;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.prinolix.watch.api.aws.model.BacklogItem;
import com.prinolix.watch.api.aws.model.BacklogItems;
import com.prinolix.watch.api.aws.model.ButtonInputPrototype;
import com.prinolix.watch.api.aws.model.ButtonOutput;
import com.prinolix.watch.api.aws.model.Empty;
import com.prinolix.watch.api.aws.model.LicensePlate;
import com.prinolix.watch.api.aws.model.ModelLibrary;
import com.prinolix.watch.api.aws.model.NorautoAuthInput;
import com.prinolix.watch.api.aws.model.NorautoAuthOutput;
import com.prinolix.watch.api.aws.model.TripLogInput;
import com.prinolix.watch.api.aws.model.TripLogsOutput;
import com.prinolix.watch.api.aws.model.UserModel;
import com.prinolix.watch.api.aws.model.UserUpdate;
import com.prinolix.watch.api.aws.model.Vehicle;
import com.prinolix.watch.api.aws.model.VehicleInput;
import com.prinolix.watch.api.aws.model.VehiclesOutput;

/**
 * A client interface for the backend API, used to perform
 * HTTP calls to the deployed API Gateway API.
 * An instance of this class should be obtained by
 *   {@code ApiClientFactory#build(Class<T>) } with
 * this interface class as the argument.
 *
 * All service methods of this interface are annotated with
 *   {@link com.amazonaws.mobileconnectors.apigateway.annotation.Operation}
 * so that the ApiClientFactory can marshall requests and unmarshall responses.
 */
@Service(endpoint = "https://api.backend.example/dev")
@SuppressWarnings("unused")
public interface CarfitapivdevClient {

    @Operation(path = "/", method = "PUT")
    Empty rootPut(ModelLibrary body);

    /**
     * The OPTIONS operations take no arguments and return Empty, unlike the other operations
     * sharing their paths.
     */
    @Operation(path = "/", method = "OPTIONS")
    Empty rootOptions();

    /**
     * backlog_id is substituted into the path; for example, "42" gives /backlog/backlog-item/42
     * under the endpoint.
     */
    @Operation(path = "/backlog/backlog-item/{backlog_id}", method = "GET")
    BacklogItem backlogBacklogItemBacklogIdGet(@Parameter(name = "backlog_id", location = "path") String backlog_id);

    /**
     * This PUT sends no body, so the identifier in the path is its only input.
     */
    @Operation(path = "/backlog/backlog-item/{backlog_id}", method = "PUT")
    BacklogItem backlogBacklogItemBacklogIdPut(@Parameter(name = "backlog_id", location = "path") String backlog_id);

    @Operation(path = "/backlog/backlog-item/{backlog_id}", method = "OPTIONS")
    Empty backlogBacklogItemBacklogIdOptions();

    /**
     * The VIN fills the {vin} segment, and the result is one BacklogItems object holding that
     * vehicle's backlog.
     */
    @Operation(path = "/backlog/{vin}", method = "GET")
    BacklogItems backlogVinGet(@Parameter(name = "vin", location = "path") String vin);

    @Operation(path = "/backlog/{vin}", method = "OPTIONS")
    Empty backlogVinOptions();

    /**
     * ButtonPressManager sends only the phone number here and treats an email or text success in
     * ButtonOutput as delivered.
     */
    @Operation(path = "/button", method = "PUT")
    ButtonOutput buttonPut(ButtonInputPrototype body);

    @Operation(path = "/button", method = "OPTIONS")
    Empty buttonOptions();

    /**
     * The trip log travels as the request body, and the response is unmarshalled into Empty.
     */
    @Operation(path = "/trip-log", method = "POST")
    Empty tripLogPost(TripLogInput body);

    @Operation(path = "/trip-log", method = "OPTIONS")
    Empty tripLogOptions();

    @Operation(path = "/trip-log/{vin}", method = "GET")
    TripLogsOutput tripLogVinGet(@Parameter(name = "vin", location = "path") String vin);

    @Operation(path = "/trip-log/{vin}", method = "OPTIONS")
    Empty tripLogVinOptions();

    @Operation(path = "/user", method = "GET")
    UserModel userGet();

    @Operation(path = "/user", method = "PUT")
    Empty userPut(UserUpdate body);

    @Operation(path = "/user", method = "OPTIONS")
    Empty userOptions();

    @Operation(path = "/user/norauto", method = "PUT")
    NorautoAuthOutput userNorautoPut(NorautoAuthInput body);

    @Operation(path = "/user/norauto", method = "OPTIONS")
    Empty userNorautoOptions();

    @Operation(path = "/vehicle", method = "GET")
    VehiclesOutput vehicleGet();

    @Operation(path = "/vehicle", method = "OPTIONS")
    Empty vehicleOptions();

    @Operation(path = "/vehicle/plate", method = "POST")
    Vehicle vehiclePlatePost(LicensePlate body);

    @Operation(path = "/vehicle/plate", method = "OPTIONS")
    Empty vehiclePlateOptions();

    /**
     * OnboardingManager reads this to fill a Car, passing the VIN upper-cased.
     */
    @Operation(path = "/vehicle/{vin}", method = "GET")
    Vehicle vehicleVinGet(@Parameter(name = "vin", location = "path") String vin);

    /**
     * The VIN fills the path and VehicleInput is the body. OnboardingManager ignores the returned
     * Vehicle and fetches it afterwards through vehicleVinGet.
     */
    @Operation(path = "/vehicle/{vin}", method = "PUT")
    Vehicle vehicleVinPut(@Parameter(name = "vin", location = "path") String vin, VehicleInput body);

    @Operation(path = "/vehicle/{vin}", method = "OPTIONS")
    Empty vehicleVinOptions();


    /**
     * <p>
     * A generic invoke method that takes an {@link com.amazonaws.mobileconnectors.apigateway.ApiRequest}
     * and returns a {@link com.amazonaws.mobileconnectors.apigateway.ApiResponse}.
     * </p>
     */
    ApiResponse execute(final ApiRequest request);
}
