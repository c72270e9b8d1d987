create table log_record (
    level int,
    logger varchar(255),
    message text,
    sequence bigint,
    source_class varchar(255),
    source_method varchar(255),
    thread_id int,
    time_entered timestamp,
    stack_trace text
);
