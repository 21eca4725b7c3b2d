/*
 * Holds a version number and a byte payload as a protocol buffer lite message, read from the wire
 * by the parsing constructor behind PARSER and written back by writeTo. Presence of each field is
 * kept in bitField0, which getSerializedSize, writeTo, the has methods and isInitialized all read.
 * Messages come either from parsing or from LockConfigBuilder, whose buildPartial copies values
 * and presence bits into a new instance, while build also demands that both fields be present.
 * Unrecognised fields are kept as raw bytes and written out again unchanged after the known ones.
 */
package app.lock.config;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class LockConfig extends GeneratedMessageLite implements MessageLiteOrBuilder {
   /**
    * Each parse builds a fresh message through the stream constructor; parsePartialFrom does not
    * check that both required fields are present, which the checking parse methods inherited from
    * AbstractParser do.
    */
   public static Parser PARSER = new AbstractParser() {
      @Override
      public LockConfig parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new LockConfig(input, extensionRegistry);
      }
   };
   /**
    * The default instance has no presence bits set, so it reports neither field and isInitialized
    * returns false for it.
    */
   private static final LockConfig defaultInstance = new LockConfig(true);
   /**
    * Bit value 1 marks version as present and bit value 2 marks payload as present.
    */
   private int bitField0;
   private ByteString payload_;
   private int version_;
   private final ByteString unknownFields;
   /**
    * -1 means not yet computed, 0 means missing a required field, 1 means complete.
    */
   private byte memoizedIsInitialized;
   /**
    * -1 means not yet computed; the first getSerializedSize call stores the result.
    */
   private int memoizedSerializedSize;

   /**
    * Used only by buildPartial, which fills in the field values and presence bits after this
    * constructor returns.
    */
   private LockConfig(GeneratedMessageLite.Builder builder) {
      super(builder);
      this.memoizedIsInitialized = (byte)-1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = builder.getUnknownFields();
   }

   /**
    * Leaves payload_ null until the static block calls initFields on the default instance.
    */
   private LockConfig(boolean noInit) {
      this.memoizedIsInitialized = (byte)-1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = ByteString.EMPTY;
   }

   public static LockConfig getDefaultInstance() {
      return defaultInstance;
   }

   @Override
   public LockConfig getDefaultInstanceForType() {
      return defaultInstance;
   }

   @Override
   public Parser getParserForType() {
      return PARSER;
   }

   /**
    * Reads tags until the end of input (tag 0) or until parseUnknownField rejects a tag; if a
    * field appears twice, the later value overwrites the earlier one.
    */
   private LockConfig(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this.memoizedIsInitialized = (byte)-1;
      this.memoizedSerializedSize = -1;
      this.initFields();
      ByteString.Output unknownFieldsOutput = ByteString.newOutput();
      CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput, 1);
      boolean done = false;

      try {
         while(!done) {
            int tag = input.readTag();
            // Tag 8: field 1 as varint, tag 18: field 2 as length-delimited bytes.
            switch (tag) {
               case 0: {
                  done = true;
                  break;
               }
               case 8: {
                  this.bitField0 |= 1;
                  this.version_ = input.readInt32();
                  break;
               }
               case 18: {
                  this.bitField0 |= 2;
                  this.payload_ = input.readBytes();
                  break;
               }
               default: {
                  // Copies a field with an unrecognised tag into the unknown-field buffer; a false
                  // return ends the loop.
                  if (!this.parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         // The partly parsed message is attached to the exception, so mergeFrom can still merge whatever
         // was read before the failure.
         throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
         // Stream failures other than protocol errors are wrapped so that callers only see
         // InvalidProtocolBufferException, still carrying the partial message.
         throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
      } finally {
         // Runs on success and on failure, so the final unknownFields is assigned on every path,
         // including the partial message attached to a thrown exception.
         try {
            unknownFieldsCodedOutput.flush();
         } catch (IOException ignored) {
         } finally {
            this.unknownFields = unknownFieldsOutput.toByteString();
         }

         this.makeExtensionsImmutable();
      }
   }

   private void initFields() {
      this.version_ = 0;
      this.payload_ = ByteString.EMPTY;
   }

   public static LockConfigBuilder newBuilder() {
      return LockConfigBuilder.create();
   }

   public static LockConfigBuilder newBuilderFrom(LockConfig prototype) {
      return newBuilder().mergeFrom(prototype);
   }

   @Override
   public LockConfigBuilder newBuilderForType() {
      return newBuilder();
   }

   @Override
   public LockConfigBuilder toBuilder() {
      return newBuilderFrom(this);
   }

   @Override
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else if (!this.hasVersion()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else if (!this.hasPayload()) {
         this.memoizedIsInitialized = 0;
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   @Override
   public int getSerializedSize() {
      // Example: version 5 takes one tag byte plus one varint byte, 2 bytes; a 3-byte payload
      // takes one tag byte, one length byte and the 3 bytes, 5 bytes; with no unknown fields the
      // total is 7.
      int size = this.memoizedSerializedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         if ((this.bitField0 & 1) == 1) {
            size += CodedOutputStream.computeInt32Size(1, this.version_);
         }

         if ((this.bitField0 & 2) == 2) {
            size += CodedOutputStream.computeBytesSize(2, this.payload_);
         }

         size += this.unknownFields.size();
         this.memoizedSerializedSize = size;
         return size;
      }
   }

   @Override
   public void writeTo(CodedOutputStream output) throws IOException {
      // The result is unused; the call only fills memoizedSerializedSize before writing.
      this.getSerializedSize();
      if ((this.bitField0 & 1) == 1) {
         output.writeInt32(1, this.version_);
      }

      if ((this.bitField0 & 2) == 2) {
         output.writeBytes(2, this.payload_);
      }

      // Unknown fields are appended last, after the two known fields.
      output.writeRawBytes(this.unknownFields);
   }

   /**
    * Returns ByteString.EMPTY rather than null when the payload is absent, because initFields and
    * the builder both start from EMPTY.
    */
   public ByteString getPayload() {
      return this.payload_;
   }

   public int getVersion() {
      return this.version_;
   }

   public boolean hasPayload() {
      return (this.bitField0 & 2) == 2;
   }

   public boolean hasVersion() {
      return (this.bitField0 & 1) == 1;
   }

   static {
      // Runs after defaultInstance is created, giving the default instance an EMPTY payload and
      // version 0.
      defaultInstance.initFields();
   }

   /**
    * Keeps its own copy of the two fields and their presence bits until buildPartial copies them
    * into a new message.
    */
   public static final class LockConfigBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
      private int bitField0;
      private int version_;
      private ByteString payload_;

      private LockConfigBuilder() {
         this.payload_ = ByteString.EMPTY;
         this.maybeForceBuilderInitialization();
      }

      private static LockConfigBuilder create() {
         return new LockConfigBuilder();
      }

      private void maybeForceBuilderInitialization() {
      }

      @Override
      public LockConfig getDefaultInstanceForType() {
         return LockConfig.getDefaultInstance();
      }

      @Override
      public final boolean isInitialized() {
         // Both fields are required, as in LockConfig.isInitialized.
         return (this.bitField0 & 3) == 3;
      }

      @Override
      public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
         return this.mergeFrom((LockConfig)message);
      }

      @Override
      public LockConfigBuilder clone() {
         // Copies through a partial build, so a clone of an incomplete builder stays incomplete
         // rather than failing.
         return create().mergeFrom(this.buildPartial());
      }

      @Override
      public LockConfig build() {
         // A missing version or payload makes this throw instead of returning the message.
         LockConfig result = this.buildPartial();
         if (!result.isInitialized()) {
            throw AbstractMessageLite.Builder.newUninitializedMessageException(result);
         } else {
            return result;
         }
      }

      public LockConfig buildPartial() {
         // Values are always copied, but a presence bit only when it is set, so an unset version
         // arrives as 0 with hasVersion false.
         LockConfig result = new LockConfig(this);
         int fromBits = this.bitField0;
         int toBits = 0;
         if ((fromBits & 1) == 1) {
            toBits |= 1;
         }

         result.version_ = this.version_;
         if ((fromBits & 2) == 2) {
            toBits |= 2;
         }

         result.payload_ = this.payload_;
         result.bitField0 = toBits;
         return result;
      }

      @Override
      public LockConfigBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         // If parsing fails, the fields read before the failure are still merged in the finally
         // block before the exception propagates.
         LockConfig parsed = null;

         try {
            parsed = (LockConfig)LockConfig.PARSER.parsePartialFrom(input, extensionRegistry);
         } catch (InvalidProtocolBufferException e) {
            parsed = (LockConfig)e.getUnfinishedMessage();
            throw e;
         } finally {
            if (parsed != null) {
               this.mergeFrom(parsed);
            }

         }

         return this;
      }

      public LockConfigBuilder mergeFrom(LockConfig other) {
         // Fields set in other overwrite this builder's values, unset ones leave them alone, and
         // unknown fields are appended to those already held.
         if (other == LockConfig.getDefaultInstance()) {
            return this;
         } else {
            if (other.hasVersion()) {
               this.setVersion(other.getVersion());
            }

            if (other.hasPayload()) {
               this.setPayload(other.getPayload());
            }

            this.setUnknownFields(this.getUnknownFields().concat(other.unknownFields));
            return this;
         }
      }

      public LockConfigBuilder setPayload(ByteString value) {
         // Null is rejected so that payload_ never becomes null once set.
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.bitField0 |= 2;
            this.payload_ = value;
            return this;
         }
      }

      public LockConfigBuilder setVersion(int value) {
         this.bitField0 |= 1;
         this.version_ = value;
         return this;
      }
   }
}
