create table workflow (
    id         bigserial primary key,
    name       varchar(255) not null,
    rid        varchar(255) not null,
    type       varchar(16)  not null,
    status     varchar(8)   not null,
    version    bigint,
    created_at timestamp,
    updated_at timestamp
);

create table state (
    id               bigserial primary key,
    workflow_id      bigint       not null,
    parent_id        bigint,
    dependant_states text,
    name             varchar(255) not null,
    type             varchar(32)  not null,
    status           varchar(8)   not null,
    version          bigint,
    created_at       timestamp,
    updated_at       timestamp
);

create table variables (
    id             bigserial primary key,
    workflow_id    bigint       not null,
    last_task_name varchar(255) not null,
    data           text         not null,
    version        bigint,
    created_at     timestamp,
    updated_at     timestamp
);

create table logs (
    id           bigserial primary key,
    workflow_id  bigint       not null,
    task_name    varchar(255) not null,
    url          text         not null,
    request_type varchar(64)  not null,
    request      text         not null,
    response     text         not null,
    created_at   timestamp,
    updated_at   timestamp
);

create table dag_log (
    id          bigserial primary key,
    workflow_id bigint not null,
    graph       text,
    created_at  timestamp,
    updated_at  timestamp
);

create table process_queue (
    id          bigserial primary key,
    workflow_id bigint       not null,
    name        varchar(255) not null,
    status      varchar(16)  not null,
    version     bigint,
    created_at  timestamp,
    updated_at  timestamp
);
