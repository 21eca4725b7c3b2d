package app.lock.config;

import java.io.IOException;

/**
 * Message with two required fields: version (field 1, int) and payload (field 2, bytes). Bit 1 of
 * bitField0 marks version as set and bit 2 marks payload. Unrecognized fields are kept so they are
 * written back out.
 */
public final class LockConfig extends C7.i_2 implements C7.q_2 {
   public static C7.r_2 PARSER = new C7.b_2() {
      @Override
      public LockConfig c(C7.e_2 input, C7.g_2 extensionRegistry) throws C7.k_2 {
         return new LockConfig(input, extensionRegistry);
      }
   };
   /**
    * Built with the no-init constructor, and its field defaults are set in the static block. Its
    * bitField0 stays 0, so it reports neither field as set.
    */
   private static final LockConfig defaultInstance = new LockConfig(true);
   private int bitField0;
   private C7.d_2 payload_;
   private int version_;
   private final C7.d_2 unknownFields;
   private byte memoizedIsInitialized;
   private int memoizedSerializedSize;

   private LockConfig(C7.i_2.b_2 builder) {
      super(builder);
      this.memoizedIsInitialized = (byte)-1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = builder.i();
   }

   private LockConfig(boolean noInit) {
      this.memoizedIsInitialized = (byte)-1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = C7.d_2.i;
   }

   public static LockConfig getDefaultInstance() {
      return defaultInstance;
   }

   private LockConfig(C7.e_2 input, C7.g_2 extensionRegistry) throws C7.k_2 {
      this.memoizedIsInitialized = (byte)-1;
      this.memoizedSerializedSize = -1;
      this.initFields();
      C7.d_2.b_2 unknownFieldsOutput = C7.d_2.y();
      C7.f_2 unknownFieldsCodedOutput = C7.f_2.I(unknownFieldsOutput, 1);
      boolean done = false;

      try {
         while(!done) {
            int tag = input.J();
            // Tag 8: field 1 as varint, tag 18: field 2 as length-delimited bytes.
            switch (tag) {
               case 0: {
                  done = true;
                  break;
               }
               case 8: {
                  // The presence bit is set even when the value is 0, so an explicit 0 is kept
                  // when the message is written again.
                  this.bitField0 |= 1;
                  this.version_ = input.r();
                  break;
               }
               case 18: {
                  this.bitField0 |= 2;
                  this.payload_ = input.k();
                  break;
               }
               default: {
                  // A false result from the unknown-tag call ends the loop.
                  if (!this.o(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         }
      } catch (C7.k_2 e) {
         // The partly parsed message is attached to the exception, so r can still merge whatever
         // was read before the failure.
         throw e.i(this);
      } catch (IOException e) {
         throw (new C7.k_2(e.getMessage())).i(this);
      } finally {
         // This runs on both success and failure, so the final unknownFields is always assigned.
         try {
            unknownFieldsCodedOutput.H();
         } catch (IOException ignored) {
         } finally {
            this.unknownFields = unknownFieldsOutput.j();
         }

         this.l();
      }
   }

   private void initFields() {
      this.version_ = 0;
      this.payload_ = C7.d_2.i;
   }

   public static LockConfigBuilder newBuilder() {
      return LockConfigBuilder.create();
   }

   public static LockConfigBuilder newBuilderFrom(LockConfig prototype) {
      return newBuilder().mergeFrom(prototype);
   }

   @Override
   public LockConfigBuilder f() {
      return newBuilder();
   }

   @Override
   public LockConfigBuilder c() {
      return newBuilderFrom(this);
   }

   @Override
   public final boolean a() {
      // Memo values: 1 means valid, 0 means invalid, -1 means not yet computed. Both fields are
      // required, so a message missing either one makes build() throw.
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
   public int d() {
      int size = this.memoizedSerializedSize;
      if (size != -1) {
         return size;
      } else {
         // Only set fields are counted. The result is cached because the message has no setters
         // that could change it afterward.
         size = 0;
         if ((this.bitField0 & 1) == 1) {
            size = 0 + C7.f_2.o(1, this.version_);
         }

         if ((this.bitField0 & 2) == 2) {
            size += C7.f_2.d(2, this.payload_);
         }

         size += this.unknownFields.size();
         this.memoizedSerializedSize = size;
         return size;
      }
   }

   @Override
   public void g(C7.f_2 output) {
      // The size is computed first so the cached value is filled before writing.
      this.d();
      if ((this.bitField0 & 1) == 1) {
         output.Z(1, this.version_);
      }

      if ((this.bitField0 & 2) == 2) {
         output.N(2, this.payload_);
      }

      output.h0(this.unknownFields);
   }

   public C7.d_2 getPayload() {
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
      defaultInstance.initFields();
   }

   public static final class LockConfigBuilder extends C7.i_2.b_2 implements C7.q_2 {
      private int bitField0;
      private int version_;
      private C7.d_2 payload_;

      private LockConfigBuilder() {
         this.payload_ = C7.d_2.i;
         this.maybeForceBuilderInitialization();
      }

      private static LockConfigBuilder create() {
         return new LockConfigBuilder();
      }

      private void maybeForceBuilderInitialization() {
      }

      @Override
      public C7.i_2.b_2 k(C7.i_2 message) {
         return this.mergeFrom((LockConfig)message);
      }

      @Override
      public LockConfigBuilder clone() {
         // Goes through buildPartial, so a clone can be made without the required fields.
         return create().mergeFrom(this.buildPartial());
      }

      @Override
      public LockConfig build() {
         LockConfig result = this.buildPartial();
         if (!result.a()) {
            throw C7.a_2.a_3.h(result);
         } else {
            return result;
         }
      }

      public LockConfig buildPartial() {
         LockConfig result = new LockConfig(this);
         int fromBits = this.bitField0;
         int toBits = 0;
         if ((fromBits & 1) == 1) {
            toBits = 0 | 1;
         }

         // Values are copied even when unset, because presence is carried only by the bits.
         result.version_ = this.version_;
         if ((fromBits & 2) == 2) {
            toBits |= 2;
         }

         result.payload_ = this.payload_;
         result.bitField0 = toBits;
         return result;
      }

      @Override
      public LockConfigBuilder r(C7.e_2 input, C7.g_2 extensionRegistry) throws C7.k_2 {
         LockConfig parsed = null;

         try {
            parsed = (LockConfig)LockConfig.PARSER.c(input, extensionRegistry);
         } catch (C7.k_2 e) {
            // The partial message is merged in the finally block before the exception is rethrown.
            parsed = (LockConfig)e.a();
            throw e;
         } finally {
            if (parsed != null) {
               this.mergeFrom(parsed);
            }

         }

         return this;
      }

      public LockConfigBuilder mergeFrom(LockConfig other) {
         // The check is by identity, so merging the default instance changes nothing.
         if (other == LockConfig.getDefaultInstance()) {
            return this;
         } else {
            if (other.hasVersion()) {
               this.setVersion(other.getVersion());
            }

            if (other.hasPayload()) {
               this.setPayload(other.getPayload());
            }

            this.l(this.i().e(other.unknownFields));
            return this;
         }
      }

      public LockConfigBuilder setPayload(C7.d_2 value) {
         // A null payload is rejected. Version needs no such check because it is a primitive.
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
