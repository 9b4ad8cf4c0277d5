/*
 * Builds and holds the protobuf file descriptor for two message types, plus the reflection
 * accessor tables that map each type's fields to accessor names. Two static initializers run in
 * source order. The first checks the protobuf runtime version. The second parses the embedded
 * descriptor data, with the wrappers descriptor as a dependency, and then picks out the message
 * types by index. Callers reach the result only through getDescriptor, since the private
 * constructor blocks instances.
 */
package com.evnovia.node.internal.network.legacy;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.WrappersProto;

public final class BlockNodeConnections {
    private BlockNodeConnections() {}

    /**
     * Empty because no extensions are declared here, so registering leaves the registry unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    /**
     * The cast selects the lite overload, so this delegates rather than calling itself
     * recursively.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Returns the embedded {@link Descriptors.FileDescriptor} for this generated file.
     *
     * @return the descriptor for the protoc generated classes
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Set once in the second static block, before any message type or accessor table is read from
     * it.
     */
    private static Descriptors.FileDescriptor descriptor;

    static final Descriptors.Descriptor internal_static_com_evnovia_hapi_network_BlockNodeConfig_descriptor;
    static final GeneratedMessage.FieldAccessorTable internal_static_com_evnovia_hapi_network_BlockNodeConfig_fieldAccessorTable;

    static final Descriptors.Descriptor internal_static_com_evnovia_hapi_network_BlockNodeConnectionInfo_descriptor;
    static final GeneratedMessage.FieldAccessorTable internal_static_com_evnovia_hapi_network_BlockNodeConnectionInfo_fieldAccessorTable;

    static {
        // Placed before the descriptor block because static initializers run in textual order, so
        // a mismatched runtime fails class loading before any parsing happens.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 31,
                /* patch= */ 1,
                /* suffix= */ "",
                BlockNodeConnections.class.getName());
    }

    static {
        String[] descriptorData = {
            "\n$network/block_node_connections.proto\022\030com.evnovia.hapi.network\032\036google/protobuf/wra"
                + "ppers.proto\"}\n\017BlockNodeConfig\022\017\n\007address\030\001 \001(\t\022\014\n\004port\030"
                + "\002 \001(\005\022\020\n\010priority\030\003 \001(\005\0229\n\023maxMessageSizeBytes\030\004 \001("
                + "\0132\034.google.protobuf.UInt32Value\"S\n\027BlockNode"
                + "ConnectionInfo\0228\n\005nodes\030\001 \003(\0132).com.evnovia.hap"
                + "i.network.BlockNodeConfigB,\n(com.evnovia.node"
                + ".internal.network.legacyP\001b\006proto3"
        };
        // Passing the wrappers descriptor as a dependency lets references to its types resolve
        // while the embedded data is parsed.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData,
                new Descriptors.FileDescriptor[] {
                    WrappersProto.getDescriptor(),
                });
        // Indexes 0 and 1 follow the order in which message types appear in the descriptor, so
        // reordering them would bind accessors to the wrong type.
        internal_static_com_evnovia_hapi_network_BlockNodeConfig_descriptor = getDescriptor().getMessageTypes().get(0);
        // The names must follow the message's field order, and each one is the base for reflective
        // accessor lookup, for example "Port" for getPort.
        internal_static_com_evnovia_hapi_network_BlockNodeConfig_fieldAccessorTable =
                new GeneratedMessage.FieldAccessorTable(
                        internal_static_com_evnovia_hapi_network_BlockNodeConfig_descriptor,
                        new String[] {
                            "Address", "Port", "Priority", "MaxMessageSizeBytes",
                        });
        internal_static_com_evnovia_hapi_network_BlockNodeConnectionInfo_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_com_evnovia_hapi_network_BlockNodeConnectionInfo_fieldAccessorTable =
                new GeneratedMessage.FieldAccessorTable(
                        internal_static_com_evnovia_hapi_network_BlockNodeConnectionInfo_descriptor,
                        new String[] {
                            "Nodes",
                        });
        descriptor.resolveAllFeaturesImmutable();
        WrappersProto.getDescriptor();
    }
}
