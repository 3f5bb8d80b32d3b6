/*
 * Milvus stand-in, not part of the product: a gRPC server on the SDK's own service definition that
 * keeps collections in memory and answers only what the worker's MilvusServiceClient calls
 * (connect, hasCollection, createCollection, describeCollection, insert).
 */
package stubs;

import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MilvusStandIn extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();

    private final Map<String, CollectionSchema> schemas = new ConcurrentHashMap<>();
    /**
     * Collections and rows live only in memory and are gone when the process exits, unlike a
     * Milvus server.
     */
    private final Map<String, List<FieldData>> rows = new ConcurrentHashMap<>();

    public static void start(int port) throws IOException {
        NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port)).addService(new MilvusStandIn()).build().start();
    }

    private static Status missing(String collection) {
        return Status.newBuilder().setErrorCode(ErrorCode.CollectionNotExists).setCode(100)
                .setReason("collection not found[" + collection + "]").build();
    }

    private static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
        reply(observer, ConnectResponse.newBuilder().setStatus(OK).setIdentifier(1).build());
    }

    @Override
    public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        reply(observer, BoolResponse.newBuilder().setStatus(OK)
                .setValue(schemas.containsKey(request.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        try {
            CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
            if (schemas.putIfAbsent(request.getCollectionName(), schema) != null) {
                reply(observer, Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(65535)
                        .setReason("collection already exists: " + request.getCollectionName()).build());
                return;
            }
            rows.put(request.getCollectionName(), new ArrayList<>());
            System.out.println("Milvus stand-in: created collection " + request.getCollectionName()
                    + " with fields " + schema.getFieldsList().stream().map(FieldSchema::getName).toList());
            reply(observer, OK);
        } catch (IOException e) {
            reply(observer, Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(65535)
                    .setReason("bad schema: " + e.getMessage()).build());
        }
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request,
                                   StreamObserver<DescribeCollectionResponse> observer) {
        CollectionSchema schema = schemas.get(request.getCollectionName());
        if (schema == null) {
            reply(observer, DescribeCollectionResponse.newBuilder()
                    .setStatus(missing(request.getCollectionName())).build());
            return;
        }
        // Shard count is always reported as 1, whatever shards_num the create request asked for.
        reply(observer, DescribeCollectionResponse.newBuilder().setStatus(OK).setSchema(schema)
                .setCollectionName(request.getCollectionName()).setShardsNum(1).build());
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        String collection = request.getCollectionName();
        List<FieldData> stored = rows.get(collection);
        if (stored == null) {
            reply(observer, MutationResult.newBuilder().setStatus(missing(collection)).build());
            return;
        }
        // Fields are appended as sent, with no check against the schema, row count or vector
        // dimension, which Milvus rejects when they do not match the collection.
        stored.addAll(request.getFieldsDataList());
        List<String> ids = new ArrayList<>();
        List<String> usernames = new ArrayList<>();
        for (FieldData field : request.getFieldsDataList()) {
            // IDs are taken from a string field named id, while Milvus returns the values of
            // whichever field the schema marks as primary key.
            if (field.getFieldName().equals("id")) {
                ids.addAll(field.getScalars().getStringData().getDataList());
            } else if (field.getFieldName().equals("username")) {
                usernames.addAll(field.getScalars().getStringData().getDataList());
            }
        }
        System.out.println("Milvus stand-in: inserted " + request.getNumRows() + " row(s) into "
                + collection + ", id " + ids + ", username " + usernames);
        reply(observer, MutationResult.newBuilder().setStatus(OK).setInsertCnt(request.getNumRows())
                .setIDs(IDs.newBuilder().setStrId(StringArray.newBuilder().addAllData(ids))).build());
    }
}
